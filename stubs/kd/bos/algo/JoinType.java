/* Stand-in for the host platform's join types: the left join is the one the code uses. */
package kd.bos.algo;

public enum JoinType {
    LEFT
}
