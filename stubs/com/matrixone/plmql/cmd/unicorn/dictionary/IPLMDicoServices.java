// Stand-in for the PLM server's API: the dictionary of PLM types.
package com.matrixone.plmql.cmd.unicorn.dictionary;

import matrix.db.Context;

public interface IPLMDicoServices {
	/** Whether the dictionary lists the type as mapped on a relationship. */
	static boolean isPLMTypeMappedOnRel(Context context, String type) {
		return context.names("relationshipMappedTypes").contains(type);
	}
}
