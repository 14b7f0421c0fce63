// Stand-in for the script that the web view controller (vk/api/AbsWebViewController) loads from
// R.raw.jqm and evaluates in its page; the first commit does not hold that script.
