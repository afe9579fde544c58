// Stand-in for the PLM server's API: a session on a database file (JSON, format in README.md).
package matrix.db;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.util.MatrixException;

public class Context {
	private final Path file;
	private JsonObject data;
	private boolean inTransaction = false;

	public Context(String databaseFile) throws MatrixException {
		file = Path.of(databaseFile).toAbsolutePath();
		try (Reader reader = Files.newBufferedReader(file)) {
			data = Json.createReader(reader).readObject();
		} catch (IOException | JsonException e) {
			throw new MatrixException("cannot read database " + file + ": " + e.getMessage());
		}
	}

	/**
	 * The update flag is ignored here, so read and update transactions behave alike, unlike the
	 * server, where false starts a read-only transaction.
	 */
	public void start(boolean update) throws MatrixException {
		if (inTransaction)
			throw new MatrixException("transaction already active");
		inTransaction = true;
	}

	public void commit() throws MatrixException {
		if (!inTransaction)
			throw new MatrixException("no transaction active");
		inTransaction = false;
	}

	public void abort() {
		inTransaction = false;
	}

	/** The strings of a list section ("vaults", "relationshipMappedTypes"); empty when absent. */
	public List<String> names(String section) {
		return data.getOrDefault(section, JsonValue.EMPTY_JSON_ARRAY).asJsonArray().getValuesAs(JsonString::getString);
	}

	/** A section keyed by name or id ("settings", "programs", "objects", "relationships"). */
	JsonObject map(String section) {
		return data.getOrDefault(section, JsonValue.EMPTY_JSON_OBJECT).asJsonObject();
	}

	JsonObject item(String section, String key) throws MatrixException {
		JsonValue value = map(section).get(key);
		if (value == null)
			throw new MatrixException("no " + section + " entry '" + key + "'");
		return value.asJsonObject();
	}

	String setting(String name) throws MatrixException {
		String value = map("settings").getString(name, null);
		if (value == null)
			throw new MatrixException("no setting " + name);
		return name.equals("MATRIXINSTALL") ? file.resolveSibling(value).normalize().toString() : value;
	}

	void setProgramCode(String name, String code) throws MatrixException {
		JsonObject program = Json.createObjectBuilder(item("programs", name)).add("code", code).build();
		data = Json.createObjectBuilder(data).add("programs", Json.createObjectBuilder(map("programs")).add(name, program)).build();
		try (Writer writer = Files.newBufferedWriter(file)) {
			Json.createWriter(writer).write(data);
		} catch (IOException e) {
			throw new MatrixException("cannot save database " + file + ": " + e.getMessage());
		}
	}
}
