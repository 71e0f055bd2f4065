/*
 * Collects settings for a PhantomJS command and hands itself to PhantomJsCommand in build.
 * Defaults cover the version, the lower-cased CPU architecture, the download location and an
 * install directory under the user's home. The constructor maps os.name to win, macosx or linux,
 * checking win first. Setters return the builder for chaining, and setArguments joins all values
 * with single spaces.
 */
package com.fenrano;

import org.apache.commons.lang3.StringUtils;

public final class PhantomJsBuilder {

    PhantomJsVersion version = PhantomJsVersion.v_2_1_1;
    String arch = System.getProperty("os.arch").toLowerCase();
    String platform;
    String downloadUrl = "https://bitbucket.org/ariya/phantomjs/downloads/";
    String installDir = System.getProperty("user.home") + "/.embedphantomjs";
    String scriptPath;
    String arguments;


    public final PhantomJsBuilder setScriptPath(final String scriptPath) {
        this.scriptPath = scriptPath;
        return this;
    }


    public final PhantomJsBuilder setArguments(final String... arguments) {
        this.arguments = StringUtils.join(arguments, " ");
        return this;
    }


    public final PhantomJsCommand build() {
        return new PhantomJsCommand(this);
    }


    public PhantomJsBuilder() {
        final String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            this.platform = "win";
        } else if (os.contains("mac")) {
            this.platform = "macosx";
        } else {
            this.platform = "linux";
        }
    }
}
