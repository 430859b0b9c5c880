/*
 * A marker interface and its default implementation, both without members.
 */
package app.network

interface NetworkService

class DefaultNetworkService : NetworkService
