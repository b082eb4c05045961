<?xml version="1.0" encoding="UTF-8"?>
<!--
	tactreport2html.xsl: DocBook XML (XMLtable > sheet > header, tree ...) to one
	HTML page. Per sheet: the header's title and its attributes, then the sections
	(tree) nested, each with its id, title, other attributes, body and comment.
	Line breaks in bodies and comments are kept; <b> and <i> are kept.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no" doctype-system="about:legacy-compat"/>

	<xsl:template match="/">
		<html>
			<head>
				<title>
					<xsl:for-each select="*/sheet">
						<xsl:if test="position() &gt; 1">, </xsl:if>
						<xsl:call-template name="sheet-title"/>
					</xsl:for-each>
				</title>
				<style>
body { font-family: sans-serif; margin: 2em; line-height: 1.4; }
.sheet { margin-bottom: 3em; }
table.header { border-collapse: collapse; margin-bottom: 1em; }
table.header th, table.header td { border: 1px solid #ccc; padding: .2em .6em; text-align: left; }
.tree { margin-left: 1.2em; padding-left: .8em; border-left: 1px solid #ddd; }
.head { margin: .8em 0 .2em; }
.id { margin-right: .5em; color: #06c; }
.props { font-size: small; font-weight: normal; color: #777; margin-left: .5em; }
pre.body, pre.comment { white-space: pre-wrap; font-family: inherit; margin: .2em 0; }
pre.comment { color: #555; background: #f4f4f4; border-left: 3px solid #bbb; padding: .2em .5em; }
				</style>
			</head>
			<body>
				<xsl:apply-templates select="*/sheet"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="sheet-title">
		<xsl:choose>
			<xsl:when test="string(header)"><xsl:value-of select="header"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="sheet">
		<div class="sheet">
			<h1><xsl:call-template name="sheet-title"/></h1>
			<table class="header">
				<tr><th>sheet</th><td><xsl:value-of select="@name"/></td></tr>
				<xsl:for-each select="header/@*">
					<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
				</xsl:for-each>
			</table>
			<xsl:apply-templates select="tree"/>
		</div>
	</xsl:template>

	<xsl:template match="tree">
		<xsl:variable name="level" select="count(ancestor-or-self::tree) + 1"/>
		<div class="tree">
			<xsl:element name="h{$level - ($level &gt; 6) * ($level - 6)}">
				<xsl:attribute name="class">head</xsl:attribute>
				<span class="id"><xsl:value-of select="@id"/></span>
				<xsl:apply-templates select="title/node()"/>
				<xsl:if test="@*[name() != 'id'] or comment()">
					<span class="props">
						<xsl:for-each select="@*[name() != 'id']">
							<xsl:value-of select="concat(' ', name(), '=&quot;', ., '&quot;')"/>
						</xsl:for-each>
						<xsl:for-each select="comment()">
							<xsl:value-of select="concat(' ', .)"/>
						</xsl:for-each>
					</span>
				</xsl:if>
			</xsl:element>
			<!-- an HTML parser drops the newline that starts a <pre>, as the body's own -->
			<xsl:for-each select="body">
				<pre class="body"><xsl:apply-templates/></pre>
			</xsl:for-each>
			<xsl:for-each select="comment[string()]">
				<pre class="comment"><xsl:apply-templates/></pre>
			</xsl:for-each>
			<xsl:apply-templates select="tree"/>
		</div>
	</xsl:template>

	<xsl:template match="b|i">
		<xsl:copy><xsl:apply-templates/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
