/*
 * Drives a web editor that joins a left and a right database table into one saved joint-table
 * entity. doView picks a tab and, before any tables are chosen, lists the tables available to pick
 * from. doCreate saves an entity holding only the two table keys, then redirects to the config tab
 * in initialization mode. doDisplayConfig builds the column list from both table definitions with
 * default primary and foreign keys, while doUpdate rebuilds that list from form parameters, checks
 * for one PK per table and one foreign key per non-left table, and stores the column metadata with
 * a generated SELECT that uses LEFT JOINs. The column list stays grouped by origin table with each
 * group's PK first, and the storing and SQL steps depend on that order.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;
import com.google.api.client.util.Lists;
import com.google.api.client.util.Maps;
import com.google.common.base.Objects;
import com.opensymphony.xwork.ActionContext;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.core.model.joints.JointTable.JointDDLColumn;
import com.lorrirel.dialect.api.CapabilityEntities.EntityType;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi.models.Tuple.Truple;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.Objects.equal;
import static com.lorrirel.spi.utils.LorriRelUtils.gson;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Query editor, used to edit joint table queries.
 *
 */
public class JointTableEditorAction extends QueryEditorAction {

    /**
     * Selected tab, one of "create", "data" or "config"; doView fills a default when it is blank
     * and answers "error" for any other value.
     */
    protected String tab;
    /**
     * Only the exact string "true" makes doDisplayConfig build default columns instead of starting
     * from the stored ones; redirectToTab passes it right after creation.
     */
    protected String init;

    /**
     * The edited entity: cast from the inherited query in doView, or deserialized from stored JSON
     * in doUpdate.
     */
    protected JointTable jointTable;
    /**
     * Table definitions read inside a transaction; a null after the read means the table was not
     * found and leads to an action error.
     */
    protected DDLTable leftTable;
    protected DDLTable rightTable;
    /**
     * The dialect's table listing minus the spreadsheet names, filled only while neither table key
     * is set.
     */
    protected List<String> nonSpreadsheets;
    protected List<Tuple<String, String>> spreadsheets;

    //Maps tablenames to their fk's
    protected Map<String, String> fks;
    /**
     * Keys of the two joined tables, set from request setters on creation and from the stored
     * entity otherwise; columns whose origin table equals leftTableKey count as the left side.
     */
    private String leftTableKey;
    private String rightTableKey;
    private String label;

    /**
     * Working column list, left table's columns first, then the right table's, reordered so each
     * table's group starts with its PK.
     */
    private List<JointDDLColumn> columns;

    /**
     * Keys in a column's formats map that hold joint metadata: FORMAT_TABLE and FORMAT_FK sit on a
     * joined table's PK column, FORMAT_ID and FORMAT_COLUMN on that table's other columns;
     * FORMAT_ID is also used as the renderer name for every PK after the first.
     */
    private static final String FORMAT_ID = "joint-id";
    private static final String FORMAT_TABLE = "joint-table";
    private static final String FORMAT_FK = "joint-fk";
    private static final String FORMAT_COLUMN = "joint-column";

    public JointTableEditorAction() {
        // Sets the inherited entity type so the base editor handles this entity as a joint table.
        type = EntityType.JOINT_TABLE;
    }

    @Override
    public String doView() {
        // A new query (no queryId) opens on the create tab, an existing one on the data tab.
        if(isBlank(tab)) {
            if(queryId == null) {
                tab = "create";
            } else {
                tab = "data";
            }
        }
        if(!Objects.equal("config", tab) && !Objects.equal("data", tab) && !Objects.equal("create", tab))
            return "error";

        final String result = super.doView();
        if(Objects.equal(result, "error"))
            return result;

        // The inherited view must leave a JointTable in query; anything else is a state error that
        // names the actual class.
        if(!(query instanceof JointTable))
            throw new IllegalStateException(query.getClass().getCanonicalName());

        jointTable = (JointTable)query;

        // While no keys are chosen, only the picker's table lists are loaded and the tab handlers
        // below are skipped.
        if(jointTable.getLeftKey() == null && jointTable.getRightKey() == null) {
            connector.execute(context(), Mode.READ_ONLY, new Transaction<String>() {
                @Override
                public String call(OpenConnection connection) throws Exception {
                    nonSpreadsheets = connection.dialect().listTables(connection.jdbcWrapper(), null, null, true);
                    spreadsheets = connection.dialect().listLorriRelTableNames(connection.jdbcWrapper(), false);
                    for(final Tuple<String, String> ss : spreadsheets)
                        nonSpreadsheets.remove(ss.first());
                    return null;
                }

            });
            return result;
        }

        if(Objects.equal("config", tab))
            return doDisplayConfig();

        if(Objects.equal("data", tab))
            return doDisplayData();

        // Reached by the create tab once keys exist.
        return "error";
    }

    private String doDisplayData() {
        return "input";
    }

    private String doDisplayConfig() {
        final boolean initialization = Objects.equal(init, "true");
        this.leftTableKey = jointTable.getLeftKey();
        this.rightTableKey = jointTable.getRightKey();

        // Both definitions are read in one read-only transaction, and the anonymous class writes
        // straight into the action's fields.
        connector.execute(context(), Mode.READ_ONLY, new Transaction<String>() {
            @Override
            public String call(OpenConnection connection) throws Exception {
                leftTable = connection.jdbc().readTableDefinition(leftTableKey, false);
                rightTable = connection.jdbc().readTableDefinition(rightTableKey, false);
                return null;
            }
        });

        // The error names the first cause found: no left key, then a missing left table, otherwise
        // a missing right table.
        if (leftTable == null || rightTable == null) {
            if (jointTable.getLeftKey() == null)
                addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.no-table"));
            else if (leftTable == null)
                addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.table-not-found", new String[]{ jointTable.getLeftKey() }));
            else
                addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.table-not-found", new String[]{ jointTable.getRightKey() }));
            return "error";
        }

        // Initialization ignores stored columns, so every column of both tables starts from its
        // table definition.
        if(initialization) {
            columns = extract(null, leftTable, rightTable);
        } else {
            List<DDLColumn> ddlCols = jointTable.getDdlCols();
            // A stored entity without columns is treated as having none.
            if(ddlCols == null)
                ddlCols = Lists.newArrayList();
            // Stored columns keep their joint metadata in formats; the conversion returns joint
            // columns plus a table-to-fk map, and extract then merges those columns by origin
            // table and column.
            Tuple<List<JointDDLColumn>, Map<String, String>> converted = convertToJointColumns(leftTableKey, ddlCols);
            fks = converted.second();
            List<JointDDLColumn> jointDdlCols = converted.first();
            columns = extract(jointDdlCols, leftTable, rightTable);
        }
        // A stored configuration with at least one visible column is shown as saved; otherwise
        // defaults are computed below, and the converted fk map is replaced.
        if(isAnyViewable(columns, null) && !initialization)
            return "input";

        // Defaults: every column present, the first PK candidate on each side marked PK, then each
        // group reordered PK first, position columns hidden, and foreign keys guessed and hidden.
        // A failed check has already added an action error and still returns "input" so the page
        // shows it.
        markPkForLeftAndRight();
        boolean hasCorrectPkColumns = movePkColumnsAhead(columns);
        if(!hasCorrectPkColumns)
            return "input";
        disablePositionColumn(columns);
        fks = Maps.newHashMap();
        boolean hasCorrectFkColumns = setFkColumns(columns, fks);
        if(!hasCorrectFkColumns)
            return "input";
        hideFkColumn(columns);

        return "input";
    }

    public String doCreate() {
        //Create a new joint
        if(queryId != null)
            throw new NotImplementedException();

        // Both keys come from request setters; if either is missing the view is shown again with
        // an error.
        if(leftTableKey == null || rightTableKey == null) {
            addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.no-table"));
            return doView();
        }

        connector.execute(context(), Mode.READ_WRITE, new Transaction<String>() {
            @Override
            public String call(OpenConnection connection) throws Exception {
                // The new entity holds only its label and the two keys; columns and SQL are filled
                // later by doUpdate.
                jointTable = new JointTable(null, null, label);
                jointTable.setLeftKey(leftTableKey);
                jointTable.setRightKey(rightTableKey);
                final String json = gson().toJsonTree(jointTable).toString();
                // The id returned by saveEntity becomes queryId, which the redirect URL carries.
                queryId = connection.dialect().saveEntity(connection.jdbcWrapper(),
                        EntityType.JOINT_TABLE, null, null, label,
                        null, null, json, true);
                return null;
            }
        });

        // The tab value is appended unencoded, so "config&init=true" also sets init and makes the
        // config tab build default columns.
        return redirectToTab("config&init=true");
    }

    public String doUpdate() {
        if(queryId == null)
            throw new NotImplementedException();

        // Everything runs in one read-write transaction, and its return value (the redirect or
        // doView's result) is the action result.
        return connector.execute(context(), Mode.READ_WRITE, new Transaction<String>() {

            @Override
            public String call(OpenConnection connection) throws Exception {
                //Get the joint table using queryId
                Truple<Integer, EntityType, String> tuple = connection.dialect().getEntity(connection.jdbcWrapper(),
                        EntityType.JOINT_TABLE, queryId.intValue());
                // A missing or blank stored entity shows the view again with an error instead of
                // saving.
                if(tuple == null || StringUtils.isBlank(tuple.third())) {
                    addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.no-table"));
                    return doView();
                }
                jointTable = gson().fromJson(tuple.third(), JointTable.class);
                // The stored record's id, the first tuple element, is set on the deserialized
                // entity so the later saveEntity call passes it back.
                jointTable.setId(tuple.first());

                leftTableKey = jointTable.getLeftKey();
                rightTableKey = jointTable.getRightKey();
                leftTable = connection.dialect().readTableDefinition(connection.jdbcWrapper(), leftTableKey, false);
                rightTable = connection.dialect().readTableDefinition(connection.jdbcWrapper(), rightTableKey, false);

                if (leftTable == null || rightTable == null)
                {
                    if (jointTable.getLeftKey() == null)
                        addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.no-table"));
                    else if (leftTable == null)
                        addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.table-not-found", new String[]{ jointTable.getLeftKey() }));
                    else
                        addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.table-not-found", new String[]{ jointTable.getRightKey() }));

                    return doView();
                }
                // Columns are rebuilt from the current table definitions, not from the stored
                // ones; the form fields then decide which columns stay and which are PKs.
                columns = extract(null, leftTable, rightTable);
                updateWithFormParams(columns);
                // The PKs are chosen and moved first, since setFkColumns skips PK columns when
                // picking a foreign key.
                boolean hasCorrectPkColumns = movePkColumnsAhead(columns);
                if(!hasCorrectPkColumns)
                    return doView();
                // The form's fk choices are taken first; setFkColumns only fills tables the form
                // left without one.
                fks = getFkFromFormParams(columns);
                boolean hasCorrectFkColumns = setFkColumns(columns, fks);
                if(!hasCorrectFkColumns)
                    return doView();
                // After movePkColumnsAhead the first PK belongs to the left table, and every later
                // PK gets the joint-id renderer.
                setRendererForJointPk(columns);
                setNoPositionColumn(columns);
                // The conversion needs each group's PK ahead of its other columns so FORMAT_ID can
                // name it, and it inserts the position column at index 1.
                List<DDLColumn> ddlColumns = convertToDdlColumns(leftTableKey, fks, columns);
                jointTable.setDdlCols(ddlColumns);
                jointTable.setSql(buildSql(connection.dialect(), columns, fks));
                jointTable.setLabel(label);
                String json = gson().toJson(jointTable);

                queryId = connection.dialect().saveEntity(connection.jdbcWrapper(),
                        EntityType.JOINT_TABLE, jointTable.getId(), jointTable.getKey(),
                        jointTable.getLabel(), null, null, json, false);
                // The redirect is returned from inside the transaction, after the save.
                return redirectToTab("data");
            }
        });
    }

    /**
     * Lists distinct origin tables in order of first appearance, so index 0 is the first column's
     * table, which is the left table after extract. Example: origins a, a, b, a give [a, b].
     */
    private static List<String> listTables(List<JointDDLColumn> columns) {
        List<String> tableNames = Lists.newArrayList();

        for(JointDDLColumn column : columns) {
            final String name = column.getOriginTable();
            if(!tableNames.contains(name))
                tableNames.add(name);
        }

        return tableNames;
    }

    /**
     * Reads request parameters: a blank or missing "<column name>-present" drops the column, and a
     * column becomes PK only when its name equals its table's "<table>-pk" value, so every other
     * kept column loses PK status. The iterator's remove lets columns be dropped during the loop.
     */
    private void updateWithFormParams(List<JointDDLColumn> columns) {
        final Map<String, String[]> fields = ActionContext.getContext().getParameters();

        for(Iterator<JointDDLColumn> it = columns.iterator(); it.hasNext();) {
            final JointDDLColumn jointColumn = it.next();
            final String pk = firstOf(fields.get(jointColumn.getOriginTable() + "-pk"));
            final String present = firstOf(fields.get(jointColumn.getName() + "-present"));
            if(isBlank(present)) {
                it.remove();
                continue;
            }
            jointColumn.setPresent(true);
            jointColumn.setStatusPK(Objects.equal(pk, jointColumn.getName()));
        }
    }

    /**
     * Looks up one "<table>-fk" parameter per table still in columns; a missing parameter is
     * skipped, but a blank value is kept.
     */
    private Map<String, String> getFkFromFormParams(List<JointDDLColumn> columns) {
        final Map<String, String[]> fields = ActionContext.getContext().getParameters();
        List<String> tableNames = listTables(columns);
        Map<String, String> result = Maps.newHashMap();

        for(String tableName : tableNames) {
            final String fk = firstOf(fields.get(tableName + "-fk"));
            if(fk != null)
                result.put(tableName, fk);
        }

        return result;
    }

    /**
     * Clears the position flag on every column before storing; convertToDdlColumns adds its own
     * position column.
     */
    private void setNoPositionColumn(List<JointDDLColumn> columns) {
        for(JointDDLColumn column : columns) {
            if(column.isStatusPosition())
                column.setStatusPosition(false);
        }
    }

    /**
     * Only the first PK in list order stays without a renderer; e.g. PKs on a and b leave a's
     * alone and give b's FORMAT_ID.
     */
    private void setRendererForJointPk(List<JointDDLColumn> columns) {
        boolean first = true;
        for(JointDDLColumn column : columns) {
            if(column.isStatusPK()) {
                if(first) {
                    first = false;
                    continue;
                }
                column.setRenderer(FORMAT_ID);
            }
        }
    }

    /**
     * With tableKey null any present column counts; otherwise only present columns from that
     * origin table.
     */
    private boolean isAnyViewable(List<JointDDLColumn> columns, String tableKey) {
        for(JointDDLColumn column : columns) {
            if(column.isPresent() && (tableKey == null || Objects.equal(tableKey, column.getOriginTable())))
                return true;
        }

        return false;
    }

    /**
     * Emits the left table's columns, then the right's, in table-definition order. A stored joint
     * column with the same origin table and column is reused so its saved flags survive; otherwise
     * a fresh copy starts with its origin set. Stored columns matching neither table are dropped.
     */
    private List<JointDDLColumn> extract(List<JointDDLColumn> jointTableCols, DDLTable leftTable, DDLTable rightTable) {
        List<JointDDLColumn> result = Lists.newArrayList();

        for(DDLColumn column : leftTable.getColumns()) {
            JointDDLColumn jointColumn = find(leftTable.getName(), column, jointTableCols);
            if(jointColumn == null) {
                jointColumn = column.copy(new JointDDLColumn());
                jointColumn.setOrigin(leftTable.getName(), column.getName());
            }
            result.add(jointColumn);
        }
        for(DDLColumn column : rightTable.getColumns()) {
            JointDDLColumn jointColumn = find(rightTable.getName(), column, jointTableCols);
            if(jointColumn == null) {
                jointColumn = column.copy(new JointDDLColumn());
                jointColumn.setOrigin(rightTable.getName(), column.getName());
            }
            result.add(jointColumn);
        }

        return result;
    }

    /**
     * Linear search by origin table and origin column; a null list means nothing was stored.
     */
    private static JointDDLColumn find(String table, DDLColumn column, List<JointDDLColumn> list) {
        if(list == null)
            return null;

        for(JointDDLColumn jointColumn : list) {
            if(Objects.equal(jointColumn.getOriginTable(), table) && Objects.equal(jointColumn.getOriginColumn(), column.getName()))
                return jointColumn;
        }

        return null;
    }

    /**
     * Selects each column as originTable.originColumn aliased by its name, all quoted by the
     * dialect, and joins the tables whose PK columns it records.
     */
    private String buildSql(DDLDialect dialect, List<JointDDLColumn> columns, Map<String, String> fks) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");

        boolean first = true;
        List<String> tableNames = Lists.newArrayList();
        List<String> idColumns = Lists.newArrayList();
        List<String> fkColumns = Lists.newArrayList();

        for(JointDDLColumn column : columns) {
            if(first) {
                first = false;
            } else {
                sb.append(", ");
            }
            String originColumn = dialect.quoteEntityName(column.getOriginColumn());
            String name = dialect.quoteEntityName(column.getName());
            String originTable = dialect.quoteEntityName(column.getOriginTable());
            sb.append(originTable);
            sb.append(".");
            sb.append(originColumn);
            sb.append(" ");
            sb.append(name);

            // Each PK records its table, id and fk. A PK whose table has no fk, which after
            // setFkColumns is only the left table, is followed by a null POSITION column, the same
            // slot where convertToDdlColumns puts the position column.
            if(column.isStatusPK()) {
                tableNames.add(originTable);
                idColumns.add(originColumn);
                String fkColumn = fks.get(column.getOriginTable());
                fkColumns.add(fkColumn);
                if(fkColumn == null)
                    sb.append(", null ").append(dialect.quoteEntityName("POSITION"));
            }
        }

        // The first recorded table is FROM and every other one is LEFT JOINed on the first PK
        // equal to its fk. Example before quoting: columns a.id (PK), a.name, b.id (PK), b.a_id
        // with fks {b: a_id} give SELECT a.id id, null POSITION, a.name name, b.id id, b.a_id a_id
        // FROM a LEFT JOIN b ON a.id = b.a_id.
        first = true;
        for(int i = 0; i < tableNames.size(); i++) {
            if(first) {
                first = false;
                sb.append("\nFROM ");
                sb.append(tableNames.get(i));
            } else {
                sb.append("\nLEFT JOIN ");
                sb.append(tableNames.get(i));
                sb.append("\n\tON ");
                sb.append(tableNames.get(0)).append(".").append(idColumns.get(0));
                sb.append(" = ");
                sb.append(tableNames.get(i)).append(".").append(dialect.quoteEntityName(fkColumns.get(i)));
            }
        }

        return sb.toString();
    }

    /**
     * Turns stored columns back into joint columns and a table-to-fk map, reading the metadata
     * that convertToDdlColumns wrote into formats.
     */
    private Tuple<List<JointDDLColumn>, Map<String, String>> convertToJointColumns(String leftTableKey, List<DDLColumn> ddlCols) {
        List<JointDDLColumn> jointDdlColumns = Lists.newArrayList();

        //Maps the joint id column name to its table name and fk
        Map<String, String[]> infos = Maps.newHashMap();

        for(DDLColumn column : ddlCols) {
            boolean doNotAdd = false;
            final JointDDLColumn converted = column.copy(new JointDDLColumn());
            final Map<String, String> formats = column.getFormats();
            final String jointId = formats.get(FORMAT_ID);
            final String jointFk = formats.get(FORMAT_FK);
            final String jointColumn = formats.get(FORMAT_COLUMN);
            final String jointTable = formats.get(FORMAT_TABLE);
            // A FORMAT_TABLE entry marks a joined table's stored PK: its name keys infos, and its
            // origin column is set to "ID".
            if(isNotBlank(jointTable)) {
                infos.put(column.getName(), new String[] {jointTable, jointFk});
                converted.setOrigin(jointTable, "ID");
                converted.setStatusPK(true);
            } else if(isNotBlank(jointId)) {
                final String[] info = infos.get(jointId);
                if(info == null)
                    throw new IllegalStateException(
                            "A table couldn't have been created without the jointId column present before the joint table's columns.");
                converted.setOrigin(info[0], isNotBlank(jointColumn) ? jointColumn : converted.getName());
            } else {
                // Any other column counts as the left table's only when named "<leftKey>_..."; the
                // prefix is cut off, e.g. left key "orders" and column "orders_total" give origin
                // (orders, total).
                String columnName = converted.getName();
                if(columnName.startsWith(leftTableKey + "_")) {
                    columnName = columnName.substring(leftTableKey.length() + 1);
                    converted.setOrigin(leftTableKey, columnName);
                } else {
                    // Columns with no joint format and no such prefix are left out.
                    doNotAdd = true;
                }
            }

            converted.setPresent(true);
            if(!doNotAdd)
                jointDdlColumns.add(converted);
        }

        // The fk map comes only from joined-table PK entries, so the left table never appears in
        // it.
        Map<String, String> fks = Maps.newHashMap();
        for(String[] info : infos.values()) {
            fks.put(info[0], info[1]);
        }

        return Tuple.of(jointDdlColumns, fks);
    }

    private static List<DDLColumn> convertToDdlColumns(String leftTableKey, Map<String, String> fks, List<JointDDLColumn> columns) {
        List<DDLColumn> ddlColumns = Lists.newArrayList();

        //Keeps track of tableName --> pkColumn
        Map<String, String> pks = Maps.newHashMap();

        for(JointDDLColumn column : columns) {
            DDLColumn converted = column.copy(new DDLColumn());
            Map<String, String> formats = converted.getFormats();
            if(formats == null)
                formats = Maps.newHashMap();
            // Left-table columns store no joint formats.
            if(Objects.equal(column.getOriginTable(), leftTableKey)) {
                formats.remove(FORMAT_ID);
                formats.remove(FORMAT_FK);
                formats.remove(FORMAT_TABLE);
                formats.remove(FORMAT_COLUMN);
            } else if(column.isStatusPK()) {
                String fk = fks.get(column.getOriginTable());
                if(fk == null)
                    throw new IllegalStateException("A foreign key is required for every table");
                formats.put(FORMAT_TABLE, column.getOriginTable());
                formats.put(FORMAT_FK, fk);
                formats.remove(FORMAT_ID);
                formats.remove(FORMAT_COLUMN);
                pks.put(column.getOriginTable(), column.getName());
                converted.setStatusPK(false);
            } else {
                formats.remove(FORMAT_TABLE);
                formats.remove(FORMAT_FK);
                formats.put(FORMAT_ID, pks.get(column.getOriginTable()));
                formats.put(FORMAT_COLUMN, column.getOriginColumn());
                if(Objects.equal(column.getName(), column.getOriginColumn()))
                    formats.remove(FORMAT_COLUMN);
            }

            converted.setFormats(formats);
            ddlColumns.add(converted);
        }

        DDLColumn positionColumn = DDLColumn.getPositionColumnDDL();
        // Index 1 is right after the left table's PK, matching the null POSITION that buildSql
        // emits there.
        ddlColumns.add(1, positionColumn);

        return ddlColumns;
    }

    /**
     * Requires each table's columns to be contiguous. Within each table, the first PK moves to the
     * start of its group and later PKs are cleared. A group with no PK gets its first PK candidate
     * marked and moved to the start of the group. Returns false with an action error when a group
     * has no candidate.
     */
    private boolean movePkColumnsAhead(List<JointDDLColumn> columns) {
        //Make sure that each table contains a PK column
        String tableName = null;
        // Starting with a null tableName and hasPk true makes the first column open a group
        // without a repair attempt.
        int iBeginningTable = -1;
        boolean hasPk = true;
        // Example: a.x, a.id (PK), b.y, b.z (candidate) become a.id, a.x, b.z, b.y, with b.z
        // marked PK when the last group is repaired.
        for(int i = 0; i < columns.size(); i++) {
            JointDDLColumn column = columns.get(i);
            // A new origin table closes the previous group; if that group had no PK, its first PK
            // candidate is marked, made present and moved to the group's start.
            if(!Objects.equal(tableName, column.getOriginTable())) {
                if(!hasPk) {
                    //Try to fix it
                    for(int j = iBeginningTable; j < i; j++) {
                        JointDDLColumn pkColumn = columns.get(j);
                        if(pkColumn.isPkCandidate()) {
                            pkColumn.setStatusPK(true);
                            pkColumn.setPresent(true);
                            columns.remove(j);
                            columns.add(iBeginningTable, pkColumn);
                            hasPk = true;
                            break;
                        }
                    }

                    if(!hasPk) {
                        addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.incorrect-columns"));
                        return false;
                    }
                }
                iBeginningTable = i;
                tableName = column.getOriginTable();
                hasPk = false;
            }

            // Every PK is made present; the first in a group moves to iBeginningTable and later
            // ones lose PK status. The move shifts the columns in between right by one, so index i
            // then holds a column already visited and none is skipped.
            if(column.isStatusPK()) {
                if(!column.isPresent())
                    column.setPresent(true);
                if(hasPk) {
                    column.setStatusPK(false);
                } else if(i != iBeginningTable) {
                    columns.remove(column);
                    columns.add(iBeginningTable, column);
                }
                hasPk = true;
            }
        }

        // The last group has no table change to close it, so it is checked here.
        if(!hasPk) {
            //Try to fix on the last set of columns
            for(int j = iBeginningTable; j < columns.size(); j++) {
                JointDDLColumn pkColumn = columns.get(j);
                if(pkColumn.isPkCandidate()) {
                    pkColumn.setStatusPK(true);
                    pkColumn.setPresent(true);
                    columns.remove(j);
                    columns.add(iBeginningTable, pkColumn);
                    hasPk = true;
                    break;
                }
            }

            if(!hasPk) {
                addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.incorrect-columns"));
                return false;
            }
        }

        return true;
    }

    private boolean setFkColumns(List<JointDDLColumn> columns, Map<String, String> fks) {
        //Make sure that every table but the left has a fk
        List<String> tableNames = listTables(columns);
        // For each table still lacking an fk, the first column in list order that is a PK
        // candidate but not the PK supplies its origin column as the fk.
        for(JointDDLColumn column : columns) {
            if(!fks.keySet().contains(column.getOriginTable()) && !column.isStatusPK() && column.isPkCandidate())
                fks.put(column.getOriginTable(), column.getOriginColumn());
        }
        // The left table is the first table in the list; any entry for it, guessed or from the
        // form, is dropped.
        fks.remove(tableNames.get(0));

        // Requires exactly one fk for each other table; e.g. tables [a, b] where b has no non-PK
        // candidate leave size 0, not 1, and fail.
        if(fks.size() != tableNames.size() - 1) {
            addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.incorrect-fk"));
            return false;
        }
        return true;
    }

    /**
     * Only the first value of a multi-valued parameter counts; null or empty arrays give null.
     */
    private static String firstOf(String[] strings) {
        if(strings == null || strings.length == 0)
            return null;
        return strings[0];
    }

    private String redirectToTab(String tab) {
        // key is HTML-encoded; queryId and tab are appended as they are.
        redirectUrl = "joint-table-editor.action?key=" + GeneralUtil.htmlEncode(key) + "&queryId=" + queryId + "&tab=" + tab;
        return "redirect";
    }

    @Override
    protected JointTable createEntity(User currentUser) {
        final JointTable query = new JointTable();
        // The default label carries the current user's full name, or "Anonymous" with no user; the
        // SQL starts from the inherited from value.
        query.setLabel("Untitled query by " + (currentUser == null ? "Anonymous" : currentUser.getFullName()));
        query.setSql(from);
        query.setUseForm(true);
        return query;
    }

    /**
     * For each table-to-fk entry, the first column with that origin table and origin column is
     * hidden; it reads the fks field, so setFkColumns must fill it first.
     */
    private void hideFkColumn(List<JointDDLColumn> columns) {
        for(Map.Entry<String, String> entry : fks.entrySet()) {
            final String fk = entry.getValue();
            final String table = entry.getKey();
            for(JointDDLColumn column : columns) {
                if(Objects.equal(fk, column.getOriginColumn()) && Objects.equal(table, column.getOriginTable())) {
                    column.setPresent(false);
                    break;
                }
            }
        }
    }

    /**
     * Hides position columns in the editor without removing them from the list.
     */
    private void disablePositionColumn(List<JointDDLColumn> columns) {
        for(JointDDLColumn column : columns) {
            if(column.isStatusPosition())
                column.setPresent(false);
        }
    }

    /**
     * Makes every column present; on each side the first PK candidate becomes PK and all its other
     * columns lose PK status, while columns of neither table keep their flags.
     */
    private void markPkForLeftAndRight() {
        boolean foundPkLeft = false;
        boolean foundPkRight = false;
        for(JointDDLColumn column : columns) {
            column.setPresent(true);
            if(equal(column.getOriginTable(), leftTableKey)) {
                if(!foundPkLeft && column.isPkCandidate()) {
                    foundPkLeft = true;
                    column.setStatusPK(true);
                } else {
                    column.setStatusPK(false);
                }
            }
            if(equal(column.getOriginTable(), rightTableKey)) {
                if(!foundPkRight && column.isPkCandidate()) {
                    foundPkRight = true;
                    column.setStatusPK(true);
                } else {
                    column.setStatusPK(false);
                }
            }
        }
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public DDLTable getLeftTable() {
        return leftTable;
    }

    public DDLTable getRightTable() {
        return rightTable;
    }

    public boolean hasTables() {
        // True whenever an entity id exists, whether or not table keys are chosen.
        return queryId != null;
    }

    public List<String> getNonSpreadsheets() {
        return nonSpreadsheets;
    }

    public List<Tuple<String, String>> getSpreadsheets() {
        return spreadsheets;
    }

    public void setRightTableKey(String rightTableKey) {
        this.rightTableKey = rightTableKey;
    }

    public void setLeftTableKey(String leftTableKey) {
        this.leftTableKey = leftTableKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<JointDDLColumn> getColumns() {
        return columns;
    }

    public String getLeftTableKey() {
        return leftTableKey;
    }

    public String getRightTableKey() {
        return rightTableKey;
    }

    public JointTable getJointTable() {
        return jointTable;
    }

    public Map<String, String> getFks() {
        return fks;
    }

    public void setInit(String init) {
        this.init = init;
    }

}
