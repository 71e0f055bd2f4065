/*
 * Static helpers shared by the REST layer: Gson instances configured with one date pattern,
 * host-name lookup, URL component encoding, JSON parsing from bytes, and conversion of a JDBC
 * result set into a JSON array of row objects.
 */
package com.fenrano.rest;

import com.fenrano.rest.api.MdxQueries;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Helper {

	private final static Logger logger = LogManager.getLogger("Helper");

	/**
	 * Builds a new Gson on each call. Reading and writing both use MdxQueries.timestampPattern, so
	 * dates round-trip in the same text form.
	 */
	public static Gson buildGson() {
		return new GsonBuilder().setDateFormat(MdxQueries.timestampPattern).create();
	}

	public static Gson buildPrettyGson() {
		return new GsonBuilder().setDateFormat(MdxQueries.timestampPattern).setPrettyPrinting().create();
	}

	public static String getServerName() {
		String name = "UNKNOWN";

		try {
			// Returns the upper-cased host name of this machine, or 'UNKNOWN' when the local host
			// cannot be resolved.
			name = InetAddress.getLocalHost().getHostName().toUpperCase();
		} catch (UnknownHostException ex) {
			// keep the default name
		}
		return name;
	}

	public static String encodeURL(String url) {
		try {
			// URLEncoder writes a space as '+' and a literal '+' as '%2B', so the replace only
			// affects spaces: 'a b+c' becomes 'a%20b%2Bc'.
			return URLEncoder.encode(url, StandardCharsets.UTF_8.toString()).replace("+", "%20");
		} catch (UnsupportedEncodingException uee) {
			return url;
		}
	}

	/**
	 * Decodes the bytes as UTF-8 and lets the caller's target type drive Gson. Only
	 * JsonSyntaxException is turned into IOException, after the whole body is logged; other Gson
	 * errors propagate unchanged.
	 */
	public static <T> T fromJson(final byte[] bytes, final Type type) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
			return buildGson().fromJson(reader, type);
		} catch (JsonSyntaxException e) {
			logger.error("Unable to parse JSON: " + new String(bytes, "UTF-8"));
			throw new IOException("Unable to parse JSON: ", e);
		}
	}

	/**
	 * Emits one JSON object per row, keyed by column name and in row order; an empty result set
	 * yields '[]'. Values keep numeric and boolean JSON types where the SQL type maps to one.
	 */
	public static String convertToJson(ResultSet resultSet) throws SQLException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		JsonArray array = new JsonArray();
		while (resultSet.next()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columns = metaData.getColumnCount();
			JsonObject jObject = new JsonObject();
			for (int column = 1; column <= columns; column++) {
				// Uses the column name, not the label. When two columns share a name, the later
				// value replaces the earlier one in the object.
				String columnName = metaData.getColumnName(column);

				// SQL NULL of any type becomes a JSON null
				if (resultSet.getObject(column) == null) {
					jObject.add(columnName, JsonNull.INSTANCE);
				} else if (metaData.getColumnType(column) == Types.BIGINT) {
					// The NULL check above matters because getLong and the other primitive getters
					// return 0 or false for SQL NULL.
					jObject.add(columnName, new JsonPrimitive(resultSet.getLong(column)));
				} else if (metaData.getColumnType(column) == Types.BOOLEAN) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getBoolean(column)));
				} else if (metaData.getColumnType(column) == Types.DOUBLE) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getDouble(column)));
				} else if (metaData.getColumnType(column) == Types.FLOAT) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getFloat(column)));
				} else if (metaData.getColumnType(column) == Types.INTEGER) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getInt(column)));
				} else if (metaData.getColumnType(column) == Types.NVARCHAR) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getNString(column)));
				} else if (metaData.getColumnType(column) == Types.VARCHAR) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getString(column)));
				} else if (metaData.getColumnType(column) == Types.TINYINT) {
					// TINYINT and SMALLINT are widened to int.
					jObject.add(columnName, new JsonPrimitive(resultSet.getInt(column)));
				} else if (metaData.getColumnType(column) == Types.SMALLINT) {
					jObject.add(columnName, new JsonPrimitive(resultSet.getInt(column)));
				} else if (metaData.getColumnType(column) == Types.TIMESTAMP) {
					// TIMESTAMP values use the same yyyy-MM-dd pattern as DATE, so the time of day
					// is dropped.
					Timestamp timeStamp = resultSet.getTimestamp(column);
					jObject.add(columnName, new JsonPrimitive(simpleDateFormat.format(new Date(timeStamp.getTime()))));
				} else if (metaData.getColumnType(column) == Types.DATE) {
					jObject.add(columnName, new JsonPrimitive(simpleDateFormat.format(resultSet.getDate(column))));
				} else {
					// Every other type, including DECIMAL and CHAR, falls back to its string form.
					jObject.add(columnName, new JsonPrimitive(resultSet.getString(column)));
				}
			}
			array.add(jObject);
		}
		// A plain Gson is enough here because every value is already a JSON primitive or null.
		Gson gson = new Gson();
		return gson.toJson(array);
	}
}
