// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.api.IServerClaimsManagerAPI (only what Draroza calls).
package xaero.pac.common.server.claims.api;

public interface IServerClaimsManagerAPI {
}
