/*
 * Pairs an int key with the head of a linked list of Node entries.
 */
package game;

class Chain {
    int key;
    Node head;
}
