package com.hp.ifc.ext.exp;

/**
 * Extractor keeps one instance per nesting level when multiple connections are configured, and
 * closes the deeper ones after each root section.
 */
public interface IDataConnection
{
        public void initializeConnection();
        /**
         *
         * @param sSectionName String
         * @param oTableParent Table
         * @param bReUsableTable boolean
         * @param oLogSummary TableLogSummary
         * @return IResult
         */
        public IResult executeQuery(String sSectionName, Table oTableParent, boolean bReUsableTable, TableLogSummary oLogSummary);
        /**
         *
         * @param sSectionName String
         * @return Relation
         */
        public Relation makeParentRelation(String sSectionName);
        /**
         *
         * @return boolean
         */
        public boolean isMemoryModelSupported();

        public void close();
}
