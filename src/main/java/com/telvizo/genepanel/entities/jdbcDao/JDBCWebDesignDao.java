package com.telvizo.genepanel.entities.jdbcDao;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.design.GPRDesign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The designDao of the design jobs: a design (gpr_design) and its details, one row per attribute
 * (gpr_design_details). The design steps hand it the folder of the design they work on.
 */
public class JDBCWebDesignDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: value, attribute, design id
		STATEMENTS.put("UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS",
				"UPDATE gpr_design_details SET value = ? WHERE attribute = ? AND design_id = ?");
		// values: design id, attribute, value; a second insert of an attribute replaces its value
		STATEMENTS.put("INSERT_INTO_GPR_DESIGN_DETAILS",
				"INSERT INTO gpr_design_details (design_id, attribute, value) VALUES (?, ?, ?) "
						+ "ON CONFLICT (design_id, attribute) DO UPDATE SET value = EXCLUDED.value");
		// values: bed file path, design id
		STATEMENTS.put("UPDATE_BED_FILE_PATH", "UPDATE gpr_design SET bed_file_path = ? WHERE design_id = ?");
		// values: design id
		STATEMENTS.put("IS_DOWNLOAD_COMPLETED",
				"SELECT value FROM gpr_design_details WHERE design_id = ? AND attribute = 'IS_DOWNLOAD_COMPLETED'");
		// values: design id
		STATEMENTS.put("SELECT_GPR_DESIGN_WHERE_DESIGN_ID_IS",
				"SELECT design_name, bed_file_path FROM gpr_design WHERE design_id = ?");
		// values: design id; the rows come sorted by attribute.
		STATEMENTS.put("SELECT_GPR_DESIGN_DETAILS_WHERE_DESIGN_ID_IS",
				"SELECT attribute, value FROM gpr_design_details WHERE design_id = ? ORDER BY attribute");
	}

	/**
	 * Only held for the design steps; no statement here reads it.
	 */
	private String designFolderPath;

	public JDBCWebDesignDao() {
		super(STATEMENTS);
	}

	public String getDesignFolderPath() {
		return designFolderPath;
	}

	public void setDesignFolderPath(String designFolderPath) {
		this.designFolderPath = designFolderPath;
	}

	@Override
	protected Object[] getParameters(String queryName, String entityID, Object value, Map<String, ?> criteria) {
		// The attribute is fixed in the SQL, so only the design id is bound.
		if ("IS_DOWNLOAD_COMPLETED".equals(queryName)) {
			return new Object[] { entityID };
		}
		// Every other statement needs value as an Object[] in the order of its placeholders, e.g.
		// {path, design id} for UPDATE_BED_FILE_PATH.
		return (Object[]) value;
	}

	/**
	 * IS_DOWNLOAD_COMPLETED answers a Boolean, false when the design has no such detail.
	 */
	@Override
	public Object getEntityData(String entityID, String queryName, Map<String, ?> criteria) {
		Object value = super.getEntityData(entityID, queryName, criteria);
		if ("IS_DOWNLOAD_COMPLETED".equals(queryName)) {
			// Boolean.valueOf(null) is false, and so is any text other than "true" in any case.
			return Boolean.valueOf(value == null ? null : value.toString());
		}
		return value;
	}

	/**
	 * The design with its details as entity attributes, or null when there is no such design.
	 */
	@Override
	public AbstractGPREntity getEntityByID(String designID) {
		// Only the first row is used.
		List<Object[]> designs = query("SELECT_GPR_DESIGN_WHERE_DESIGN_ID_IS", designID);
		if (designs.isEmpty()) {
			return null;
		}
		// Column 0 is the design name and column 1 is the BED file path, as in the SELECT.
		GPRDesign design = new GPRDesign(designID, (String) designs.get(0)[0]);
		design.setBedFilePath((String) designs.get(0)[1]);
		for (Object[] detail : query("SELECT_GPR_DESIGN_DETAILS_WHERE_DESIGN_ID_IS", designID)) {
			// A repeated attribute keeps the last value put.
			design.getEntityAttributes().put((String) detail[0], detail[1]);
		}
		return design;
	}
}
