// Stand-in for the PLM server's API: a PLM identifier written TYPE|PID|LID|MID.
package com.matrixone.plmql.cmd;

import matrix.util.MatrixException;

public class PLMID {
	private final String[] parts;

	public PLMID(String plmid) throws MatrixException {
		parts = plmid.split("\\|", -1);
		if (parts.length != 4)
			throw new MatrixException("invalid PLMID '" + plmid + "', expected TYPE|PID|LID|MID");
	}

	public String getTypeName() {
		return parts[0];
	}

	public String getPid() {
		return parts[1];
	}

	public String getLid() {
		return parts[2];
	}

	public String getMid() {
		return parts[3];
	}
}
