/*
 * Factory that returns a new FacebookImpl on each call, typed as IFacebook.
 */
package com.ea.eadp.facebook;

public class Facebook {
    public static IFacebook create() {
        return new FacebookImpl();
    }
}
