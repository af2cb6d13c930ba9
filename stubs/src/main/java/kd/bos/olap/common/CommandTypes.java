// Stand-in for the OLAP client's metadata actions.
package kd.bos.olap.common;

public enum CommandTypes {
    create, alter, drop
}
