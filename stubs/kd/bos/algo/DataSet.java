/*
 * Stand-in for the host platform's data set: named columns over rows held in memory. It copies,
 * filters by the expressions the code writes ("<field> in <param>" and "<field> is not null"),
 * adds a null column, left-joins another data set on one key and closes.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {

    private final List<String> fields;
    private final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(fields), new ArrayList<>(rows));
    }

    /**
     * Only a single "<field> in <param>" or "<field> <compare>" form is parsed here, with the rest
     * of the words taken as the compare. The host's data set filter accepts a full expression.
     */
    public DataSet filter(String expression, Map<String, Object> params) {
        String[] words = expression.trim().split("\\s+");
        QFilter filter = "in".equals(words[1]) ? new QFilter(words[0], "in", params.get(words[2]))
                : new QFilter(words[0], String.join(" ", Arrays.asList(words).subList(1, words.length)), null);
        return new DataSet(fields, rows.stream().filter(filter::test).collect(Collectors.toList()));
    }

    /** Rows are held in memory, so there is nothing to release. */
    public void close() {
    }

    public DataSet addNullField(String field) {
        List<String> newFields = new ArrayList<>(fields);
        newFields.add(field);
        List<Map<String, Object>> newRows = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> newRow = new LinkedHashMap<>(row);
            newRow.put(field, null);
            newRows.add(newRow);
        }
        return new DataSet(newFields, newRows);
    }

    /** Every join is a left join: each left row is kept, with nulls where no right row matches. */
    public Join join(DataSet right, JoinType type) {
        return new Join(this, right);
    }

    public static class Join {

        private final DataSet left;
        private final DataSet right;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftKey, String rightKey) {
            this.leftKey = leftKey;
            this.rightKey = rightKey;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<String> newFields = new ArrayList<>(Arrays.asList(leftFields));
            newFields.addAll(Arrays.asList(rightFields));
            List<Map<String, Object>> newRows = new ArrayList<>();
            for (Map<String, Object> leftRow : left.rows) {
                List<Map<String, Object>> matches = right.rows.stream()
                        .filter(rightRow -> Objects.equals(leftRow.get(leftKey), rightRow.get(rightKey)))
                        .collect(Collectors.toList());
                if (matches.isEmpty()) {
                    matches.add(new LinkedHashMap<>());
                }
                for (Map<String, Object> rightRow : matches) {
                    Map<String, Object> newRow = new LinkedHashMap<>();
                    for (String field : leftFields) {
                        newRow.put(field, leftRow.get(field));
                    }
                    for (String field : rightFields) {
                        newRow.put(field, rightRow.get(field));
                    }
                    newRows.add(newRow);
                }
            }
            return new DataSet(newFields, newRows);
        }
    }
}
