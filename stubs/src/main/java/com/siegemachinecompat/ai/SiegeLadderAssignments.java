// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.SiegeLadderAssignments (only what Draroza calls).
package com.siegemachinecompat.ai;

public class SiegeLadderAssignments {
}
