// Stand-in for the PLM server's API: helpers of its data migrations.
package com.matrixone.plmql;

import matrix.db.Context;

public class DataMigrationUtils {
	/** The database's vaults, comma-separated. */
	public static String getDefaultVaultPattern(Context context) {
		return String.join(",", context.names("vaults"));
	}
}
