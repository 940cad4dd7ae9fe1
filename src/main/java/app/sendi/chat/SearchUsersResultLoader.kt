/*
 * Callable that runs the view model's user search for query q.
 */
package app.sendi.chat

class SearchUsersResultLoader(private val model: AppViewModel, private val q: String) {
    suspend operator fun invoke(): List<UserProfile> = model.runUserSearch(q)
}
