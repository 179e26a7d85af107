// Stand-in for the Recruits mod: com.talhanation.recruits.compat.workers.IVillagerWorker (only what Draroza calls).
package com.talhanation.recruits.compat.workers;

public interface IVillagerWorker {
}
