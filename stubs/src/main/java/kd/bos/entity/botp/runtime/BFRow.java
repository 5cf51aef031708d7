// Stand-in for the platform's link-tracking row: one target bill generated from a source bill (callers only count them).
package kd.bos.entity.botp.runtime;

public class BFRow {
}
