// Stand-in for Open Parties and Claims: xaero.pac.common.server.api.OpenPACServerAPI (only what Draroza calls).
package xaero.pac.common.server.api;

public interface OpenPACServerAPI {
}
