package io.landaria.player.menu

// The VK plugin's menu page; only its source id is read here (the plugin itself is not part of the player)
object VkMenuController {
    fun pluginId() = SourceRegistry.pluginPackages.first()
}
