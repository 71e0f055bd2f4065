/*
 * Loads named MDX definitions from a JSON file in the web app and caches the parsed array in the
 * servlet context. load compares the stored timestamp with the file's modification time and parses
 * the file again only when it changed or nothing is cached yet. Each definition keeps its MDX as
 * an array of lines, which getMdxTemplate joins into one query string.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.rest.Helper;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class NamedMdx {
	/**
	 * Resolved against the web app root by ServletContext.getRealPath.
	 */
	private static String FILEPATH_NAMED_MDX = "/WEB-INF/resources/mdx_named.json";
	/**
	 * Context attribute names for the parsed array and for the file time it was read at; both are
	 * shared by every request of the app.
	 */
	private static String KEY_NAMED_MDX = "CACHE_NAMED_MDX";
	private static String KEY_NAMED_MDX_STAMP = "CACHE_NAMED_MDX_STAMP";

	private String id;
	private String[] mdx;
	private String description;
	private NamedMdxParam[] mdxParams;
	private String mdxQuery;
	private String urlParameters;

	public static NamedMdx[] load(ServletContext ctx) throws IOException {
		Long lastDate = (Long) ctx.getAttribute(KEY_NAMED_MDX_STAMP);
		String path = ctx.getRealPath(FILEPATH_NAMED_MDX);
		File file = new File(path);

		// check if cached
		if (lastDate != null && lastDate >= file.lastModified() && ctx.getAttribute(KEY_NAMED_MDX) != null) {
			// Reuses the cache when a stamp exists, the file is no newer than it and the array is
			// present: stamp 1000 with file time 1000 hits the cache, and an edit to time 2000
			// forces a reload. File.lastModified returns 0 for a missing file, so a removed file
			// keeps the cached copy.
			return (NamedMdx[]) ctx.getAttribute(KEY_NAMED_MDX);
		}

		// Reads the whole file as UTF-8; a read failure leaves the cache untouched and throws
		// IOException to the caller.
		String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		Gson gson = Helper.buildGson();

		NamedMdx[] cfgTabs = gson.fromJson(json, NamedMdx[].class);

		// Every later cache hit returns this same array and its objects, so changes made by one
		// caller are seen by all.
		ctx.setAttribute(KEY_NAMED_MDX, cfgTabs);
		ctx.setAttribute(KEY_NAMED_MDX_STAMP, file.lastModified());
		return cfgTabs;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Joins the lines with single spaces: ["SELECT {[a]}", "ON 0"] gives "SELECT {[a]} ON 0". A
	 * null or empty array gives "".
	 */
	public String getMdxTemplate() {
		if (mdx != null && mdx.length > 0) {
			return StringUtils.join(mdx, " ");
		} else {
			return "";
		}

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public NamedMdxParam[] getMdxParams() {
		return mdxParams;
	}

	public void setMdxParams(NamedMdxParam[] mdxParams) {
		this.mdxParams = mdxParams;
	}

	public String getMdxQuery() {
		return mdxQuery;
	}

	public void setMdxQuery(String mdxQuery) {
		this.mdxQuery = mdxQuery;
	}

	@Override
	public String toString() {
		// Prints the joined template rather than the raw lines, and leaves out urlParameters.
		return "NamedMdx [Id=" + id + ", mdxTemplate=" + this.getMdxTemplate() + ", description=" + description + ", mdxParams="
				+ Arrays.toString(mdxParams) + ", mdxQuery=" + mdxQuery + "]";
	}

	public String getUrlParameters() {
		return urlParameters;
	}

	public void setUrlParameters(String urlParameters) {
		this.urlParameters = urlParameters;
	}

	public String[] getMdx() {
		return mdx;
	}

	public void setMdx(String[] mdx) {
		this.mdx = mdx;
	}

}
