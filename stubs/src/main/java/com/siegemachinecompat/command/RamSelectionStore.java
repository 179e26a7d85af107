// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.command.RamSelectionStore (only what Draroza calls).
package com.siegemachinecompat.command;

public class RamSelectionStore {
}
