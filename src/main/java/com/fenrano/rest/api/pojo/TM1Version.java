/*
 * Parses a dotted version string into text and numeric parts and tests it against a minimum. The
 * first two parts become a decimal version number. The third part is read digit by digit into
 * maintenance release, fix pack and hot fix, and a fourth part is kept as the build. Comparisons
 * use the four numbers in that order and never use the build.
 */
package com.fenrano.rest.api.pojo;

import org.apache.commons.lang3.StringUtils;

public class TM1Version {

	public TM1Version() {
	}

	/**
	 * Empty or null input returns at once and leaves every field at its default, so versionNumber
	 * stays 0 and any check against a positive version number returns false.
	 */
	public TM1Version(String productVersion) {
		if (StringUtils.isEmpty(productVersion)) {
			return;
		}

		this.productVersion = productVersion;

		// Split takes a regex, so the dot is escaped; for "10.2.20500.7" the parts are 10, 2,
		// 20500 and 7.
		String[] versionParts = productVersion.split("\\.");
		
		if (versionParts.length >= 2) {
			this.version = versionParts[0] + "." + versionParts[1];
			// Parsing the joined text gives a decimal, here 10.2; a non-numeric part makes
			// parseDouble throw NumberFormatException out of the constructor.
			this.versionNumber = Double.parseDouble(this.version);			
		}
		
		if (versionParts.length >= 3) {
		
			// Splitting on the empty string yields one string per character, so "20500" becomes 2,
			// 0, 5, 0, 0.
			String[] maintenanceVersionParts = versionParts[2].split("");
			if (maintenanceVersionParts.length > 1) {
				// The first digit is the maintenance release, 2 here; a one-character part sets
				// none of the three values.
				this.maintenanceRelease = maintenanceVersionParts[0];
				this.maintenanceReleaseNumber = Double.parseDouble(this.maintenanceRelease);
			}
	
			if (maintenanceVersionParts.length > 3) {
				// The second and third digits form the fix pack, "05" parsed to 5; a
				// three-character part skips both the fix pack and the hot fix.
				this.fixPack = maintenanceVersionParts[1] + maintenanceVersionParts[2];
				this.fixPackNumber = Double.parseDouble(this.fixPack);
			}
	
			if (maintenanceVersionParts.length >= 4) {
				// Reset to empty so the appended digits are not prefixed by the default "0";
				// digits from the fourth on are appended, so "00" parses to 0.
				this.hotFix = "";
	
				for (int i = 3; i < maintenanceVersionParts.length; i++) {
					this.hotFix += maintenanceVersionParts[i];
				}
	
				this.hotFixNumber = Double.parseDouble(this.hotFix);
			}			
		}
		
		if(versionParts.length >= 4) {
			// Only the fourth dotted part is kept, as text; any later parts are ignored.
			this.build = versionParts[3];
		}
	}

	private String productVersion = "0.0.0";
	private String version = "0";
	private String maintenanceRelease = "0";
	private String fixPack = "0";
	private String hotFix = "0";
	private String build = "0";

	private double versionNumber = 0;
	private double maintenanceReleaseNumber = 0;
	private double fixPackNumber = 0;
	private double hotFixNumber = 0;

	public String getVersion() {
		return version;
	}

	public String getMaintenanceRelease() {
		return maintenanceRelease;
	}

	public String getFixPack() {
		return fixPack;
	}

	public String getHotFix() {
		return hotFix;
	}

	public String getBuild() {
		return build;
	}
	
	public String getProductVersion() {
		return productVersion;
	}

	public double getVersionNumber() {
		return versionNumber;
	}

	public double getMaintenanceReleaseNumber() {
		return maintenanceReleaseNumber;
	}

	public double getFixPackNumber() {
		return fixPackNumber;
	}

	public double getHotFixNumber() {
		return hotFixNumber;
	}
	
	
	/**
	 * 
	 * @param minimalVersion Version to check against the current instance for example "10.2.6"
	 * @return True if the version is equal to or greater than the provided minimal version, otherwise return false
	 */
	public boolean isAtLeast(String minimalVersion) {
		// The minimum goes through the same constructor, so parts it lacks stay 0; "10.2" compares
		// as 10.2, 0, 0, 0.
		TM1Version minimalTM1Version = new TM1Version(minimalVersion);
		
		return isAtLeast(minimalTM1Version.getVersionNumber(), minimalTM1Version.getMaintenanceReleaseNumber(), minimalTM1Version.getFixPackNumber(), minimalTM1Version.getHotFixNumber());
	}
	
	/**
	 * 
	 * @return True if the version is equal to or greater than the provided minimal version, otherwise return false
	 */
	public boolean isAtLeast(double minimalVersionNumber, double minimalMaintenanceReleaseNumber, double minimalFixPackNumber, double minimalHotFixNumber) {			
		// A larger value returns true at once, an equal one moves on to the next field, and a
		// smaller one ends at false. For 10.2.20500.7 against 10.2, 2, 6, 0, the fix pack 5 is
		// below 6, so the result is false.
		if (this.versionNumber > minimalVersionNumber ) {
			return true;
		} else if (this.versionNumber == minimalVersionNumber) {
			
			if (this.maintenanceReleaseNumber > minimalMaintenanceReleaseNumber) {
				return true;
			} else if (this.maintenanceReleaseNumber == minimalMaintenanceReleaseNumber) {

				if (this.fixPackNumber > minimalFixPackNumber) {
					return true;
				} else if (this.fixPackNumber == minimalFixPackNumber) {

					// Using >= here means a version that equals the minimum on all four numbers
					// counts as reaching it.
					if (this.hotFixNumber >= minimalHotFixNumber) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Each helper passes fixed thresholds in the order version, maintenance release, fix pack, hot
	 * fix.
	 */
	public boolean isAtLeast10_2() {
		return isAtLeast(10.2, 0, 0, 0.0);
	}

	public boolean isAtLeast10_2_2_FP5() {
		return isAtLeast(10.2, 2, 5, 0);
	}
	
	public boolean isAtLeast10_2_2_FP6() {
		return isAtLeast(10.2, 2, 6, 0);
	}

	public boolean isAtLeastPA() {
		return isAtLeast(11.0, 0.0, 0.0, 0.0);
	}

	public boolean isAtLeastPA_2_0_1() {
		return isAtLeast(11.0, 0.0, 1.0, 0.0);
	}

	public boolean isAtLeastPA_2_0_1_IF1() {
		return isAtLeast(11.0, 0.0, 1.0, 1.0);
	}

	public boolean isAtLeastPA_2_0_2() {
		return isAtLeast(11.0, 0.0, 2.0, 0.0);
	}

	public boolean isAtLeastPA_2_0_2_IF2() {
		return isAtLeast(11.0, 0.0, 2.0, 2.0);
	}

	public boolean isAtLeastPA_2_0_2_IF4() {
		return isAtLeast(11.0, 0.0, 2.0, 4.0);
	}
	
	public boolean isAtLeastPA_2_0_3() {
		return isAtLeast(11.1, 0.0, 0.0, 0.0);
	}
	
	public boolean isAtLeastPA_2_0_3_Dec2017HF() {
		return isAtLeast(11.1, 0.0, 0.0, 4.0);
	}
	
	public boolean isAtLeastPA_2_0_4() {
		return isAtLeast(11.2, 0.0, 0.0, 0.0);
	}
	
	public boolean isAtLeastPA_2_0_5() {
		return isAtLeast(11.3, 0.0, 0.0, 0.0);
	}
	
	public boolean isAtLeastPA_2_0_5_IF3() {
		return isAtLeast(11.3, 0.0, 0.0, 3.0);
	}

	@Override
	public String toString() {
		return "TM1Version [version=" + version + ", maintenanceRelease=" + maintenanceRelease + ", fixPack=" + fixPack
				+ ", hotFix=" + hotFix + ", build=" + build + ", versionNumber=" + versionNumber
				+ ", maintenanceReleaseNumber=" + maintenanceReleaseNumber + ", fixPackNumber=" + fixPackNumber
				+ ", productVersion=" + productVersion + "]";
	}

}
