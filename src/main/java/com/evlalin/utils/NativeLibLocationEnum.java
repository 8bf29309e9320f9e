package com.evlalin.utils;

/**
 * Where the native libraries are located; None is the starting value.
 */
public enum NativeLibLocationEnum
{
    None,       //未初始化
    InApk,      //在apk中
    DataApp,    //在/data/app 目录下
}
