/*
 * CKEditor custom configuration for editing a published HTML report.
 * Served through CKReportServlet (/admin/ckreport.js?dir=...), which fills in $protocol, $hostName,
 * $port and $dir (the report's directory below /surveyor/reports).
 */
CKEDITOR.editorConfig = function(config) {
	config.baseHref = '$protocol://$hostName:$port/surveyor/reports/$dir/';
	config.contentsCss = ['$protocol://$hostName:$port/surveyor/style.css', '$protocol://$hostName:$port/surveyor/user.css'];
	config.allowedContent = true;
	config.fullPage = true;
	config.height = 500;
};
