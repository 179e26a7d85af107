// Stand-in for the Small Ships mod: com.talhanation.smallships.client.model.sail.banner.BriggMastBannerModel (only what Draroza calls).
package com.talhanation.smallships.client.model.sail.banner;

public class BriggMastBannerModel {
}
