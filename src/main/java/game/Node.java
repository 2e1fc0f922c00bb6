/*
 * Singly linked list entry holding three ints and a link onward.
 */
package game;

class Node {
    int value, index, count;
    Node next;
}
