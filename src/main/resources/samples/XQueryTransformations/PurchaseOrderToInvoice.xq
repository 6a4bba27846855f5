xquery version "1.0" encoding "UTF-8";
(:: pragma bea:global-element-parameter parameter="$purchaseOrder1" element="ns0:PurchaseOrder" location="../Schemas/PurchaseOrder.xsd" ::)
(:: pragma bea:global-element-return element="ns1:Invoice" location="../Schemas/Invoice.xsd" ::)

declare namespace xf = "http://tempuri.org/Samples/XQueryTransformations/PurchaseOrderToInvoice/";
declare namespace ns0 = "http://www.example.org/PurchaseOrder";
declare namespace ns1 = "http://www.example.org/Invoice";

declare function xf:PurchaseOrderToInvoice($purchaseOrder1 as element(ns0:PurchaseOrder))
    as element(ns1:Invoice) {
        <ns1:Invoice orderRef = "{ data($purchaseOrder1/@orderId) }"
                     invoiceDate = "{ data($purchaseOrder1/@orderDate) }">
            <ns1:BillTo>{ data($purchaseOrder1/ns0:Customer) }</ns1:BillTo>
            {
                for $Item in $purchaseOrder1/ns0:Item
                return
                    <ns1:Line sku = "{ data($Item/@sku) }">
                        <ns1:Description>{ data($Item/ns0:Description) }</ns1:Description>
                        <ns1:Quantity>{ data($Item/ns0:Quantity) }</ns1:Quantity>
                        <ns1:UnitPrice>{ data($Item/ns0:UnitPrice) }</ns1:UnitPrice>
                    </ns1:Line>
            }
        </ns1:Invoice>
};

declare variable $purchaseOrder1 as element(ns0:PurchaseOrder) external;

xf:PurchaseOrderToInvoice($purchaseOrder1)
