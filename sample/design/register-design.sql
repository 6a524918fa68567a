-- Registers the sample design GPR1 as the design job expects to find it before it runs (status
-- Queued, download and import not completed); loading it again resets those values.
INSERT INTO gpr_design (design_id, design_name) VALUES ('GPR1', 'SamplePanel') ON CONFLICT (design_id) DO NOTHING;
INSERT INTO gpr_design_details (design_id, attribute, value) VALUES
	('GPR1', 'DESIGN_STATUS', 'Queued'),
	('GPR1', 'IS_DOWNLOAD_COMPLETED', 'false'),
	('GPR1', 'IS_IMPORT_COMPLETED', 'false')
ON CONFLICT (design_id, attribute) DO UPDATE SET value = EXCLUDED.value;
