/*
 * Stand-in for the host platform's query service: an in-memory store read once from the JSON data
 * file that the system property "ict.store" names (default example/store.json). The file maps an
 * entity name to its rows; a row's dotted names, such as "bookstype.id", are plain property names.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;

public class QueryServiceHelper {

    private static Map<String, List<Map<String, Object>>> store;

    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters) {
        return select(entity, fieldList(selectFields), filters).stream().map(DynamicObject::new)
                .collect(Collectors.toList());
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = fieldList(selectFields);
        return new DataSet(fields, select(entity, fields, filters));
    }

    private static List<String> fieldList(String selectFields) {
        return Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> select(String entity, List<String> fields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : store().getOrDefault(entity, new ArrayList<>())) {
            if (filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                Map<String, Object> selected = new LinkedHashMap<>();
                fields.forEach(field -> selected.put(field, row.get(field)));
                rows.add(selected);
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, List<Map<String, Object>>> store() {
        if (store == null) {
            try {
                Path path = Path.of(System.getProperty("ict.store", "example/store.json"));
                store = JSONUtils.cast(Files.readString(path), Map.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return store;
    }
}
