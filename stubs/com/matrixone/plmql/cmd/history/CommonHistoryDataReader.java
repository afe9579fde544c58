// Stand-in for the PLM server's API: reads an event's history data, UTF-8 key=value lines (java.util.Properties syntax).
package com.matrixone.plmql.cmd.history;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

public class CommonHistoryDataReader {
	private final HashMap<String, String> informations = new HashMap<String, String>();

	public CommonHistoryDataReader(InputStream stream) throws IOException {
		Properties properties = new Properties();
		properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		for (String key : properties.stringPropertyNames())
			informations.put(key, properties.getProperty(key));
	}

	public HashMap<String, String> getInformations() {
		return informations;
	}
}
