package io.landaria.player.Apis.models

/**
 * The theme needs a newer player than the one running.
 */
class UpdateRequiredException : Exception("Player update required")
