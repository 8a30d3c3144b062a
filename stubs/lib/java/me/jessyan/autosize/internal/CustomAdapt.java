// A small stand-in for the outside AndroidAutoSize library, written from the app's callers:
// the interface an activity implements to give its design size. Nothing here rescales.
package me.jessyan.autosize.internal;

public interface CustomAdapt {
    /** The design size in dp along the side that isBaseOnWidth names. */
    float getSizeInDp();

    /** True when getSizeInDp is a width, false when it is a height. */
    boolean isBaseOnWidth();
}
