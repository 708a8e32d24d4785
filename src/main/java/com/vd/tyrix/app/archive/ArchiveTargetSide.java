/*
 * Names the two sides an archive result can be written to.
 */
package com.vd.tyrix.app.archive;

enum ArchiveTargetSide {
    LEFT,
    RIGHT
}
