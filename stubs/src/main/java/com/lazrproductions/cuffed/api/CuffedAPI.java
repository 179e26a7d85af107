// Stand-in for the Cuffed mod: com.lazrproductions.cuffed.api.CuffedAPI (only what Draroza calls).
package com.lazrproductions.cuffed.api;

public class CuffedAPI {
}
