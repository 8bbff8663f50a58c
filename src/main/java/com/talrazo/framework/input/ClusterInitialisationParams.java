/*
 * Carries cluster start-up settings as a mutable bean. Each of the eight fields has a plain getter
 * and setter with no checks, so nulls and empty strings pass through as given. Until a setter
 * runs, every string field is null and backUpRequired is false, so callers fill in what their
 * start-up needs before handing the object over.
 */
package com.talrazo.framework.input;

/**
 * The values AccessWrapper.initialiseCassandraCluster(ClusterInitialisationParams) starts from.
 */
public class ClusterInitialisationParams {
    /**
     * Java's default of false applies, since no constructor sets it.
     */
    private boolean backUpRequired;
    private String backUpDir;
    private String yamlFilePath;
    /**
     * Holds a class name only as a string; nothing here loads or checks it.
     */
    private String cassConfigReaderClass;
    private String dictionaryXMLPath;
    private String pathToCassandraProperties;
    private String replicationXMLPath;
    private String localDC;

    public boolean isBackUpRequired() {
        return backUpRequired;
    }

    public void setBackUpRequired(boolean backUpRequired) {
        this.backUpRequired = backUpRequired;
    }

    public String getBackUpDir() {
        return backUpDir;
    }

    public void setBackUpDir(String backUpDir) {
        this.backUpDir = backUpDir;
    }

    public String getYamlFilePath() {
        return yamlFilePath;
    }

    public void setYamlFilePath(String yamlFilePath) {
        this.yamlFilePath = yamlFilePath;
    }

    public String getCassConfigReaderClass() {
        return cassConfigReaderClass;
    }

    public void setCassConfigReaderClass(String cassConfigReaderClass) {
        this.cassConfigReaderClass = cassConfigReaderClass;
    }

    public String getDictionaryXMLPath() {
        return dictionaryXMLPath;
    }

    public void setDictionaryXMLPath(String dictionaryXMLPath) {
        this.dictionaryXMLPath = dictionaryXMLPath;
    }

    public String getPathToCassandraProperties() {
        return pathToCassandraProperties;
    }

    public void setPathToCassandraProperties(String pathToCassandraProperties) {
        this.pathToCassandraProperties = pathToCassandraProperties;
    }

    public String getReplicationXMLPath() {
        return replicationXMLPath;
    }

    public void setReplicationXMLPath(String replicationXMLPath) {
        this.replicationXMLPath = replicationXMLPath;
    }

    public String getLocalDC() {
        return localDC;
    }

    public void setLocalDC(String localDC) {
        this.localDC = localDC;
    }
}
