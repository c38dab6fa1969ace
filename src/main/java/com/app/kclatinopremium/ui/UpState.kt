/*
 * Four plain phases with no attached data; nothing here enforces an order of transitions between
 * them.
 */
package com.app.kclatinopremium.ui

enum class UpState { Idle, Downloading, Failed, Ready }
