/*
 * Stages to which a configuration source failure is attributed.
 */
package com.evvolin.core

enum class ConfigSourceStage { ADDRESS, DOWNLOAD, FORMAT, SAVE }
