-- Registers the All-in-One sample design AIO1 as the design job expects to find it before it runs
-- (status Queued, download and import not completed); loading it again resets those values.
INSERT INTO gpr_design (design_id, design_name) VALUES ('AIO1', 'SampleAIO') ON CONFLICT (design_id) DO NOTHING;
INSERT INTO gpr_design_details (design_id, attribute, value) VALUES
	('AIO1', 'DESIGN_STATUS', 'Queued'),
	('AIO1', 'IS_DOWNLOAD_COMPLETED', 'false'),
	('AIO1', 'IS_IMPORT_COMPLETED', 'false')
ON CONFLICT (design_id, attribute) DO UPDATE SET value = EXCLUDED.value;
