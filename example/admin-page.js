// Example admin page script, run by the start (example/AdminPage.groovy) in the LiveConnect stand-in's window:
// the page's event bus and WCMS.view.myob callbacks, which print what the applet hands them and keep it in `received`,
// and the page's customers and orders to import.
var app = {global_event: {trigger: function (name) { WCMS.view.myob.keep("event", name); }}};
var WCMS = {view: {myob: {
    received: {},
    keep: function (name, value) { print(name + ": " + value); this.received[name] = value; },
    fetchedProductTableResponse: function (json) { this.keep("products", json); },
    fetchedTaxcodeTableResponse: function (json) { this.keep("taxcodes", json); },
    fetchedCustomerTableResponse: function (json) { this.keep("customers", json); },
    myobCustomerImportStatus: function (total, success, reject) { print("customer import " + (success + reject) + "/" + total); },
    myobOrderImportStatus: function (total, success, reject) { print("order import " + (success + reject) + "/" + total); },
    customerExportResponse: function () { this.keep("customerImport", JSON.stringify(window._applet_update_customer_status)); },
    orderExportResponse: function () { this.keep("orderImport", JSON.stringify(window._applet_update_order_status)); },
    customers: {
        config: {CUSTOMERGROUP: "CustomList1", PHONE: "Phone1", MOBILE: "Phone2"},
        customers: [
            {CMSID: 41, LASTNAME: "O'Brien", FIRSTNAME: "Pat", ISINDIVIDUAL: "Y", ISINACTIVE: "N", ABN: "", ABNBRANCH: "",
                CUSTOMERGROUP: "Retail", ADDRESS: [{LOCATION: 1, STREET: "Unit 4\n9 Bay Rd", CITY: "Hobart", STATE: "TAS",
                    POSTCODE: "7000", COUNTRY: "Australia", PHONE: "03 6000 0041", MOBILE: "0400 000 041", FAX: "", EMAIL: "pat@example.com"}]},
            {CMSID: 7, MYOBID: 2, LASTNAME: "Acme Building Supplies", FIRSTNAME: "", ISINDIVIDUAL: "N", ISINACTIVE: "N",
                ABN: "53 004 085 616", ABNBRANCH: "002", CUSTOMERGROUP: ""}
        ]
    },
    orders: {
        config: {SYSTEMDATEFORMAT: "dd/MM/yyyy"},
        GUEST_CUSTOMER: true,
        orders: [
            {CMSID: 1052, PURCHASEDATE: "2026-12-20T10:15:00Z", TOTALPAIDAMOUNT: 48.5, ITEMS: [
                {ITEMNUMBER: 1, QUANTITY: 2, DISCOUNT: 0, TAXCODE: "GST", PRICE: 22, TOTAL: 44, GSTAmount: 4,
                    FreightTaxCode: "GST", FreightIncTaxAmount: 0, FreightExTaxAmount: 0, FreightGSTAmount: 0},
                {ITEMNUMBER: 3, QUANTITY: 1, DISCOUNT: 0, TAXCODE: "FRE", PRICE: 4.5, TOTAL: 4.5, GSTAmount: 0,
                    FreightTaxCode: "GST", FreightIncTaxAmount: 0, FreightExTaxAmount: 0, FreightGSTAmount: 0}]},
            {CMSID: 1053, PURCHASEDATE: "2026-12-21T08:00:00Z", TOTALPAIDAMOUNT: 30, CUSTOMERID: 1, ITEMS: [
                {ITEMNUMBER: 9, QUANTITY: 1, DISCOUNT: 0, TAXCODE: "GST", PRICE: 30, TOTAL: 30, GSTAmount: 2.73,
                    FreightTaxCode: "GST", FreightIncTaxAmount: 0, FreightExTaxAmount: 0, FreightGSTAmount: 0}]}
        ]
    }
}}};
