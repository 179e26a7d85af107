package com.draroza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RealmStartTest {

    @Test
    void foundingWithoutTheItemsAnswersWithTheBill() {
        try (Started s = Started.server()) {
            s.run("alice /realm found");
            String told = s.told("alice");
            assertTrue(told.contains("A crown is not free."), told);
            assertTrue(told.contains("You still need: 4x Copper Ingot"), told);
        }
    }
}
