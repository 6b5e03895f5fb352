/*
 * Reads and writes the single RulesSnapshot that RulesRepository loads and refreshes.
 */
package com.evvolin.core

interface RulesStore { fun read(): RulesSnapshot?; fun write(value: RulesSnapshot) }
