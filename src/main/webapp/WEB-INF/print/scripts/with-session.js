// Prints a page of this application to PDF with the caller's session:
// phantomjs with-session.js <url> <output file> <host> <session id> <orientation> <page size> <dpi> <page check attempts>
var system = require('system');
var page = require('webpage').create();
var args = system.args;
var url = args[1], output = args[2], host = args[3], session = args[4];
var attempts = parseInt(args[8], 10);

phantom.addCookie({ name: 'APPBASESESSIONID', value: session, domain: host, path: '/' });
page.paperSize = { format: args[6], orientation: args[5] };
page.zoomFactor = parseInt(args[7], 10) / 96;

page.open(url, function (status) {
	if (status !== 'success') {
		console.log('Unable to load ' + url);
		phantom.exit(1);
		return;
	}
	// waits, at most the given number of checks, for the page to finish its own requests
	var check = function (left) {
		var ready = page.evaluate(function () {
			return document.readyState === 'complete';
		});
		if (ready || left <= 0) {
			page.render(output, { format: 'pdf' });
			phantom.exit();
		} else {
			window.setTimeout(function () { check(left - 1); }, 1000);
		}
	};
	check(attempts);
});
