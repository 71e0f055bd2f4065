package com.fenrano.rest;

import jodd.madvoc.config.AutomagicMadvocConfigurator;

/**
 * Madvoc configurator that uses {@link GsonResult} as the default action result.
 */
public class WebConfigurator extends AutomagicMadvocConfigurator {

	/**
	 * Follows automagic configuration, then registers {@link GsonResult}
	 * and sets it as the default action result.
	 */
	@Override
	public void configure() {
		// Automagic setup runs first so the GsonResult registration and default are applied after
		// it.
		super.configure();
		resultsManager.register(GsonResult.class);
		madvocConfig.setDefaultActionResult(GsonResult.class);
	}

}
