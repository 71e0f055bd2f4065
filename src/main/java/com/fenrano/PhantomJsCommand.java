/*
 * Holds the PhantomJS executable path and its start options, built through the fluent Builder.
 * getOptions turns the option array into one command-line string; for example, {"-a", "-b"}
 * becomes "-a -b".
 */
package com.fenrano;

import org.apache.commons.lang3.StringUtils;

/**
 * The PhantomJS executable and the options it is started with.
 */
public final class PhantomJsCommand {

	private final String executable;
	private final String[] commandLineOptions;

	private PhantomJsCommand(final String executable, final String[] commandLineOptions) {
		this.executable = executable;
		this.commandLineOptions = commandLineOptions;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getExecutable() {
		return executable;
	}

	/**
	 * The options joined by spaces.
	 */
	public String getOptions() {
		// StringUtils.join returns null for a null array, so a command built without options
		// yields null here, and an empty array yields "".
		return StringUtils.join(commandLineOptions, " ");
	}

	public static final class Builder {
		private String phantomJsPath;
		private String[] commandLineOptions;

		public Builder phantomJsPath(final String phantomJsPath) {
			this.phantomJsPath = phantomJsPath;
			return this;
		}

		public Builder commandLineOptions(final String[] commandLineOptions) {
			this.commandLineOptions = commandLineOptions;
			return this;
		}

		/**
		 * Neither value is checked or copied, so an unset path or options stay null, and the
		 * options array is shared with the caller.
		 */
		public PhantomJsCommand build() {
			return new PhantomJsCommand(phantomJsPath, commandLineOptions);
		}
	}

}
