-- Company file tables of the ODBC driver stand-in (stubs/odbc/OdbcDriver.groovy): the tables and columns the applet's SQL names.
CREATE TABLE CustomLists (CustomListID INT AUTO_INCREMENT PRIMARY KEY, CustomListText VARCHAR);
CREATE TABLE TaxCodeTypes (TaxCodeTypeID VARCHAR PRIMARY KEY, Description VARCHAR);
CREATE TABLE TaxCodes (TaxCodeID INT PRIMARY KEY, TaxCode VARCHAR, TaxCodeDescription VARCHAR, TaxPercentageRate DECIMAL(8, 4),
  TaxCodeTypeID VARCHAR REFERENCES TaxCodeTypes);
CREATE TABLE Items (ItemID INT PRIMARY KEY, ItemNumber VARCHAR, ItemName VARCHAR, ItemDescription VARCHAR, Picture VARCHAR,
  BaseSellingPrice DECIMAL(14, 4), PriceIsInclusive CHAR(1), TaxExclusiveLastPurchasePrice DECIMAL(14, 4),
  QuantityOnHand DECIMAL(14, 4), SellOnOrder DECIMAL(14, 4), SellTaxCodeID INT REFERENCES TaxCodes,
  CustomList1ID INT, CustomList2ID INT, CustomList3ID INT, CustomField1 VARCHAR, CustomField2 VARCHAR, CustomField3 VARCHAR);
CREATE TABLE Customers (CustomerID INT AUTO_INCREMENT PRIMARY KEY, CardRecordID INT GENERATED ALWAYS AS (CustomerID),
  CardIdentification VARCHAR, LastName VARCHAR, FirstName VARCHAR, IsIndividual CHAR(1), IsInactive CHAR(1),
  CustomList1ID INT, CustomList2ID INT, CustomList3ID INT, ABN VARCHAR, ABNBranch VARCHAR);
CREATE TABLE Address (AddressID INT AUTO_INCREMENT PRIMARY KEY, CardRecordID INT, Location INT, StreetLine1 VARCHAR, Street VARCHAR,
  City VARCHAR, State VARCHAR, Postcode VARCHAR, Country VARCHAR, Phone1 VARCHAR, Phone2 VARCHAR, Phone3 VARCHAR, Fax VARCHAR, Email VARCHAR);
CREATE TABLE Sales (SaleID INT AUTO_INCREMENT PRIMARY KEY, CardRecordID INT, InvoiceNumber VARCHAR);

-- Import tables: a row put in one is imported by its trigger (stubs/odbc/ImportTriggers.groovy).
CREATE TABLE Import_Customer_Cards (RecordID INT, CardID VARCHAR, CoLastName VARCHAR, FirstName VARCHAR, CardStatus VARCHAR,
  ABN VARCHAR, ABNBranch VARCHAR, CustomList1 VARCHAR, CustomList2 VARCHAR, CustomList3 VARCHAR,
  Address1AddressLine1 VARCHAR, Address1AddressLine2 VARCHAR, Address1AddressLine3 VARCHAR, Address1AddressLine4 VARCHAR, Address1City VARCHAR, Address1State VARCHAR, Address1PostCode VARCHAR, Address1Country VARCHAR, Address1Phone1 VARCHAR, Address1Phone2 VARCHAR, Address1Phone3 VARCHAR, Address1Fax VARCHAR, Address1Email VARCHAR,
  Address2AddressLine1 VARCHAR, Address2AddressLine2 VARCHAR, Address2AddressLine3 VARCHAR, Address2AddressLine4 VARCHAR, Address2City VARCHAR, Address2State VARCHAR, Address2PostCode VARCHAR, Address2Country VARCHAR, Address2Phone1 VARCHAR, Address2Phone2 VARCHAR, Address2Phone3 VARCHAR, Address2Fax VARCHAR, Address2Email VARCHAR,
  Address3AddressLine1 VARCHAR, Address3AddressLine2 VARCHAR, Address3AddressLine3 VARCHAR, Address3AddressLine4 VARCHAR, Address3City VARCHAR, Address3State VARCHAR, Address3PostCode VARCHAR, Address3Country VARCHAR, Address3Phone1 VARCHAR, Address3Phone2 VARCHAR, Address3Phone3 VARCHAR, Address3Fax VARCHAR, Address3Email VARCHAR,
  Address4AddressLine1 VARCHAR, Address4AddressLine2 VARCHAR, Address4AddressLine3 VARCHAR, Address4AddressLine4 VARCHAR, Address4City VARCHAR, Address4State VARCHAR, Address4PostCode VARCHAR, Address4Country VARCHAR, Address4Phone1 VARCHAR, Address4Phone2 VARCHAR, Address4Phone3 VARCHAR, Address4Fax VARCHAR, Address4Email VARCHAR,
  Address5AddressLine1 VARCHAR, Address5AddressLine2 VARCHAR, Address5AddressLine3 VARCHAR, Address5AddressLine4 VARCHAR, Address5City VARCHAR, Address5State VARCHAR, Address5PostCode VARCHAR, Address5Country VARCHAR, Address5Phone1 VARCHAR, Address5Phone2 VARCHAR, Address5Phone3 VARCHAR, Address5Fax VARCHAR, Address5Email VARCHAR);
CREATE TABLE Import_Item_Sales (RecordID VARCHAR, Inclusive VARCHAR, InvoiceNumber VARCHAR, AmountPaid VARCHAR, SaleStatus VARCHAR,
  SaleDate VARCHAR, ItemNumber VARCHAR, Quantity VARCHAR, Discount VARCHAR, TaxCode VARCHAR, IncTaxPrice VARCHAR, IncTaxTotal VARCHAR,
  GSTAmount VARCHAR, LCTAmount VARCHAR, NonGSTLCTAmount VARCHAR, FreightTaxCode VARCHAR, FreightIncTaxAmount VARCHAR,
  FreightExTaxAmount VARCHAR, FreightGSTAmount VARCHAR, FreightLCTAmount VARCHAR, FreightNonGSTLCTAmount VARCHAR);
CREATE TRIGGER CardImport AFTER INSERT ON Import_Customer_Cards FOR EACH ROW CALL 'odbc.CardImport';
CREATE TRIGGER SaleImport AFTER INSERT ON Import_Item_Sales FOR EACH ROW CALL 'odbc.SaleImport';
