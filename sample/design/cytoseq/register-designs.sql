-- Registers the CytoSeq sample design CS1 and its components, the backbone CB1 and the custom
-- design CK1, as the design jobs expect to find them before they run (status Queued, download and
-- import not completed); loading it again resets those values.
INSERT INTO gpr_design (design_id, design_name) VALUES ('CB1', 'SampleBackbone'), ('CK1', 'SampleCustom'),
	('CS1', 'SampleCytoSeq') ON CONFLICT (design_id) DO NOTHING;
INSERT INTO gpr_design_details (design_id, attribute, value) VALUES
	('CB1', 'DESIGN_STATUS', 'Queued'), ('CB1', 'IS_DOWNLOAD_COMPLETED', 'false'), ('CB1', 'IS_IMPORT_COMPLETED', 'false'),
	('CK1', 'DESIGN_STATUS', 'Queued'), ('CK1', 'IS_DOWNLOAD_COMPLETED', 'false'), ('CK1', 'IS_IMPORT_COMPLETED', 'false'),
	('CS1', 'DESIGN_STATUS', 'Queued'), ('CS1', 'IS_DOWNLOAD_COMPLETED', 'false'), ('CS1', 'IS_IMPORT_COMPLETED', 'false')
ON CONFLICT (design_id, attribute) DO UPDATE SET value = EXCLUDED.value;
