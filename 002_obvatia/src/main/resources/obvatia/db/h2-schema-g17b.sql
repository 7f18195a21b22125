-- G17 (purchase orders for the apparel centre, V-Fast export): ids of new size definition links
-- (PDSizeDefinitionLink.create)
CREATE SEQUENCE IF NOT EXISTS SEQ_SIZEDEFINITION_LINK START WITH 1000;
