-- Delivery clean-ups, containers, route stops (eleventh wave)
-- DELIVERYVARIATIONS.RQA: set by DeliveryService.updateRQA when a variation is used for the rental quantity adjustment.
ALTER TABLE DELIVERYVARIATIONS ADD COLUMN IF NOT EXISTS RQA NUMBER(1) DEFAULT 0;
