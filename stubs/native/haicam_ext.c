/*
 * Stand-in for the app's native extension library "haicam_ext". MainApplication loads it with
 * System.loadLibrary, but no Java code calls into it, so the stand-in exports nothing but its
 * name.
 */
const char *haicam_ext_name = "haicam_ext stand-in";
