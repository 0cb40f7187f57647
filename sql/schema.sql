CREATE TABLE IF NOT EXISTS touroperator_financial_guarantees (
  id INT AUTO_INCREMENT PRIMARY KEY,
  federal_register_number VARCHAR(50),
  contract_number VARCHAR(100),
  contract_date DATE,
  contract_from_date DATE,
  contract_until_date DATE,
  organization_name VARCHAR(500),
  organization_address VARCHAR(500),
  organization_legal_address VARCHAR(500),
  amount DECIMAL(15, 2),
  contractor INT
);

CREATE TABLE IF NOT EXISTS contractors (
  id INT PRIMARY KEY,
  financial_guarantee_providers VARCHAR(1000),
  financial_guarantee_total INT
);

CREATE TABLE IF NOT EXISTS configuration (
  id INT PRIMARY KEY,
  financial_guarantee_last_update DATETIME,
  financial_guarantee_update_started DATETIME
);

INSERT IGNORE INTO configuration (id) VALUES (1);
