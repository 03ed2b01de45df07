package eu.quarano.appstore

enum class InstallState { NOT_INSTALLED, INSTALLED, UPDATE_AVAILABLE }
