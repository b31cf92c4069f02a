// Stand-in for the host platform's MetaCategory: kind of metadata to read.
package kd.bos.metadata.dao;

/**
 * Holds only Form, and the stub's MetadataDao ignores the category anyway.
 */
public enum MetaCategory {
    Form
}
