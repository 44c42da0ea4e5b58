/*
 * Stand-in for the patched Hibernate's LogOITLevel (not served by any registry): only the logger
 * category that the DAO logs its query times under.
 */
package org.hibernate.loader.oit;

public class LogOITLevel {
}
