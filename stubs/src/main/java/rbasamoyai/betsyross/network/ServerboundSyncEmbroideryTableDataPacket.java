// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.network.ServerboundSyncEmbroideryTableDataPacket (only what Draroza calls).
package rbasamoyai.betsyross.network;

public class ServerboundSyncEmbroideryTableDataPacket {
}
