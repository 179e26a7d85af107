// Stand-in for the Small Ships mod: com.talhanation.smallships.client.model.sail.banner.BriggMastBannerModel (only what Draroza calls).
package com.talhanation.smallships.client.model.sail.banner;

/** A sail or banner model; nothing is drawn, so it holds no parts. */
public class BriggMastBannerModel {
}
