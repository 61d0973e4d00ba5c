package com.braririx.iviewercore.util;

/**
 * Six text-overflow modes: two wrap styles, clipping, and truncation at the head, tail or middle.
 */
public enum TextOverflow {
    WordWrap,
    CharacterWrap,
    Clip,
    HeadTruncation,
    TailTruncation,
    MiddleTruncation,
}
