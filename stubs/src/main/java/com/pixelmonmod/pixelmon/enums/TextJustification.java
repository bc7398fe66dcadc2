// Stand-in for Pixelmon's TextJustification: how UI element text is aligned.
package com.pixelmonmod.pixelmon.enums;

public enum TextJustification { LEFT, CENTER, RIGHT }
