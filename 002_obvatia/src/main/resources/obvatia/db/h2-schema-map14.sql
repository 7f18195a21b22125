-- wave 14 (map14): tables and columns its jobs need
-- map4: reason codes exported to the route assistant's hand-helds (exportAdjReasonsXML, getAdjReasonXML)
ALTER TABLE REASONCODE ADD COLUMN IF NOT EXISTS EXPORTTOHANDHELD VARCHAR2(1) DEFAULT 'N';
ALTER TABLE REASONCODE ADD COLUMN IF NOT EXISTS EXPORTTORA VARCHAR2(1) DEFAULT 'N';
-- map4: the shipment list line an issued item is on (ShipmentProcedures add/delete item)
ALTER TABLE ISSUEHISTORY ADD COLUMN IF NOT EXISTS SHIPMENTLISTLINE_ID NUMBER(19);
-- map6: the type of a washing process; the product-line screen lists the wash methods of type 0 (ContractMgr.getFixedInfoForCombosInPLPCScreen)
ALTER TABLE WASHINGPROCESS ADD COLUMN IF NOT EXISTS TYPE NUMBER(5);
