/* Stand-in for one of the game's native libraries (EadpBrowserProvider, EAIO): the Java side
 * calls none of its functions, it only has to load. */
int eadp_stub_library_loaded = 1;
