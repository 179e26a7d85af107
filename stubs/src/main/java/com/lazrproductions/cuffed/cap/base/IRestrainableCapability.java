// Stand-in for the Cuffed mod: com.lazrproductions.cuffed.cap.base.IRestrainableCapability (only what Draroza calls).
package com.lazrproductions.cuffed.cap.base;

public interface IRestrainableCapability {
}
